package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for DeleteOper.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * <p>
 * 
 * <pre>
 * &lt;simpleType name="DeleteOper"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="REGULAR"/&gt;
 *     &lt;enumeration value="INVALIDATE"/&gt;
 *     &lt;enumeration value="NUKE"/&gt;
 *     &lt;enumeration value="OBSOLETE"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "DeleteOper")
@XmlEnum
public enum DeleteOper
{

    REGULAR, INVALIDATE, NUKE, OBSOLETE;

    public String value()
    {
        return name();
    }

    /**
     * Gives the constant named by v, or null when v is null or names none.
     * 
     */
    public static DeleteOper fromValue(String v)
    {
        for (DeleteOper c : DeleteOper.values())
        {
            if (c.name().equals(v))
            {
                return c;
            }
        }
        return null;
    }

}
