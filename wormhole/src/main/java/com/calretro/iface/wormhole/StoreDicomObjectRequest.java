package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="RequestBase"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="Study" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="Object" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RepoMount" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "study",
    "object", "repoMount" })
@XmlRootElement(name = "StoreDicomObjectRequest")
public class StoreDicomObjectRequest extends RequestBase
{

    // Elements follow the inherited Transaction in the order Study, Object, RepoMount, as fixed by
    // propOrder. The schema declares a sequence, so a validating reader rejects any other order.
    @XmlElement(name = "Study", required = true)
    protected String study;
    // The field is named object but maps to the element Object; propOrder refers to the field
    // name.
    @XmlElement(name = "Object", required = true)
    protected String object;
    // Unlike in RepohandlerCallbackRequest, RepoMount is required here. All three fields plus
    // Transaction must be set to produce a document that matches the schema.
    @XmlElement(name = "RepoMount", required = true)
    protected String repoMount;

    /**
     * Gets the value of the study property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStudy()
    {
        return study;
    }

    /**
     * Sets the value of the study property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setStudy(String value)
    {
        this.study = value;
    }

    /**
     * Gets the value of the object property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getObject()
    {
        return object;
    }

    /**
     * Sets the value of the object property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setObject(String value)
    {
        this.object = value;
    }

    /**
     * Gets the value of the repoMount property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRepoMount()
    {
        return repoMount;
    }

    /**
     * Sets the value of the repoMount property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setRepoMount(String value)
    {
        this.repoMount = value;
    }

}
