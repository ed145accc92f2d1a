package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for RequestBase complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="RequestBase"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Transaction" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestBase", propOrder = { "transaction" })
@XmlSeeAlso( { CleanupObjectRequest.class, RepohandlerCallbackRequest.class,
    CleanupStudyRequest.class, TransactionTestRequest.class,
    DeleteStudyRequest.class, StoreDicomObjectRequest.class,
    ValidateRequest.class })
public class RequestBase
{

    // Every request inherits Transaction. Because subclasses extend this type, it is always
    // written first, ahead of the subclass's own elements. required=true shapes the schema only;
    // JAXB does not reject a null value unless a schema is set for validation.
    @XmlElement(name = "Transaction", required = true)
    protected String transaction;

    /**
     * Gets the value of the transaction property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTransaction()
    {
        return transaction;
    }

    /**
     * Sets the value of the transaction property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setTransaction(String value)
    {
        this.transaction = value;
    }

}
