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
 *         &lt;element name="Repository" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="RepoMount" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="Study" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "repository",
    "repoMount", "study" })
@XmlRootElement(name = "RepohandlerCallbackRequest")
public class RepohandlerCallbackRequest extends RequestBase
{

    // With field access, JAXB binds these fields directly and ignores the getters and setters.
    // propOrder lists field names, not element names, so renaming a field means updating
    // propOrder. Elements follow the inherited Transaction in the order Repository, RepoMount,
    // Study.
    @XmlElement(name = "Repository", required = true)
    protected String repository;
    // RepoMount is optional here (minOccurs 0) but required in StoreDicomObjectRequest. A null
    // value is left out of the marshalled XML.
    @XmlElement(name = "RepoMount")
    protected String repoMount;
    @XmlElement(name = "Study", required = true)
    protected String study;

    /**
     * Gets the value of the repository property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getRepository()
    {
        return repository;
    }

    /**
     * Sets the value of the repository property.
     * 
     * @param value
     *			allowed object is {@link String }
     * 
     */
    public void setRepository(String value)
    {
        this.repository = value;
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

}
