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
 *         &lt;element name="Folder" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Oper" type="{http://iface.calretro.com/wormhole/}DeleteOper"/&gt;
 *         &lt;element name="InvalidateDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="InvalidateTime" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "study", "folder",
    "oper", "invalidateDate", "invalidateTime" })
@XmlRootElement(name = "DeleteStudyRequest")
public class DeleteStudyRequest extends RequestBase
{

    @XmlElement(name = "Study", required = true)
    protected String study;
    @XmlElement(name = "Folder")
    protected String folder;
    @XmlElement(name = "Oper", required = true)
    protected DeleteOper oper;
    @XmlElement(name = "InvalidateDate")
    protected String invalidateDate;
    @XmlElement(name = "InvalidateTime")
    protected String invalidateTime;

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
     * Gets the value of the folder property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFolder()
    {
        return folder;
    }

    /**
     * Sets the value of the folder property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setFolder(String value)
    {
        this.folder = value;
    }

    /**
     * Gets the value of the oper property.
     * 
     * @return possible object is {@link DeleteOper }
     * 
     */
    public DeleteOper getOper()
    {
        return oper;
    }

    /**
     * Sets the value of the oper property.
     * 
     * @param value
     *			allowed object is {@link DeleteOper }
     * 
     */
    public void setOper(DeleteOper value)
    {
        this.oper = value;
    }

    /**
     * Gets the value of the invalidateDate property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInvalidateDate()
    {
        return invalidateDate;
    }

    /**
     * Sets the value of the invalidateDate property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setInvalidateDate(String value)
    {
        this.invalidateDate = value;
    }

    /**
     * Gets the value of the invalidateTime property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getInvalidateTime()
    {
        return invalidateTime;
    }

    /**
     * Sets the value of the invalidateTime property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setInvalidateTime(String value)
    {
        this.invalidateTime = value;
    }

}
