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
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "study", "object" })
@XmlRootElement(name = "CleanupObjectRequest")
public class CleanupObjectRequest extends RequestBase
{

    @XmlElement(name = "Study", required = true)
    protected String study;
    @XmlElement(name = "Object", required = true)
    protected String object;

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

}
