package com.calretro.iface.wormhole;

import java.util.ArrayList;
import java.util.List;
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
 *         &lt;element name="MountPoints" maxOccurs="unbounded" minOccurs="0"&gt;
 *           &lt;complexType&gt;
 *             &lt;complexContent&gt;
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *                 &lt;sequence&gt;
 *                   &lt;element name="MointPoint" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                   &lt;element name="TestFile" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *                 &lt;/sequence&gt;
 *               &lt;/restriction&gt;
 *             &lt;/complexContent&gt;
 *           &lt;/complexType&gt;
 *         &lt;/element&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "mountPoints" })
@XmlRootElement(name = "ValidateRequest")
public class ValidateRequest extends RequestBase
{

    @XmlElement(name = "MountPoints")
    protected List<ValidateRequest.MountPoints> mountPoints;

    /**
     * Gets the value of the mountPoints property.
     * 
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot.
     * Therefore any modification you make to the returned list will be present
     * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
     * for the mountPoints property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getMountPoints().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValidateRequest.MountPoints }
     * 
     * 
     */
    public List<ValidateRequest.MountPoints> getMountPoints()
    {
        if (mountPoints == null)
        {
            mountPoints = new ArrayList<ValidateRequest.MountPoints>();
        }
        return this.mountPoints;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained
     * within this class.
     * 
     * <pre>
     * &lt;complexType&gt;
     *   &lt;complexContent&gt;
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
     *       &lt;sequence&gt;
     *         &lt;element name="MointPoint" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *         &lt;element name="TestFile" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
     *       &lt;/sequence&gt;
     *     &lt;/restriction&gt;
     *   &lt;/complexContent&gt;
     * &lt;/complexType&gt;
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "mointPoint", "testFile" })
    public static class MountPoints
    {

        @XmlElement(name = "MointPoint", required = true)
        protected String mointPoint;
        @XmlElement(name = "TestFile", required = true)
        protected String testFile;

        /**
         * Gets the value of the mointPoint property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getMointPoint()
        {
            return mointPoint;
        }

        /**
         * Sets the value of the mointPoint property.
         * 
         * @param value
         *			allowed object is {@link String }
         * 
         */
        public void setMointPoint(String value)
        {
            this.mointPoint = value;
        }

        /**
         * Gets the value of the testFile property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getTestFile()
        {
            return testFile;
        }

        /**
         * Sets the value of the testFile property.
         * 
         * @param value
         *			allowed object is {@link String }
         * 
         */
        public void setTestFile(String value)
        {
            this.testFile = value;
        }

    }

}
