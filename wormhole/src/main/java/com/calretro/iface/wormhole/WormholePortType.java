package com.calretro.iface.wormhole;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * SOAP port type of the wormhole service.
 * 
 */
@WebService(name = "WormholePortType", targetNamespace = "http://iface.calretro.com/wormhole/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso( { ObjectFactory.class })
public interface WormholePortType
{

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.ValidateResponse
     */
    @WebMethod(operationName = "Validate", action = "http://iface.calretro.com/epws/wormhole/Validate")
    @WebResult(name = "ValidateResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public ValidateResponse validate(
            @WebParam(partName = "parameter", name = "ValidateRequest", targetNamespace = "http://iface.calretro.com/wormhole/") ValidateRequest parameter);

    /**
     * 
     * @param value
     * @return returns com.calretro.iface.wormhole.StoreDicomObjectResponse
     */
    @WebMethod(operationName = "StoreDicomObject", action = "http://iface.calretro.com/epws/wormhole/StoreDicomObject")
    @WebResult(name = "StoreDicomObjectResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public StoreDicomObjectResponse storeDicomObject(
            @WebParam(partName = "parameter", name = "StoreDicomObjectRequest", targetNamespace = "http://iface.calretro.com/wormhole/") StoreDicomObjectRequest value);

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.TransactionTestResponse
     */
    @WebMethod(operationName = "TransactionTest", action = "http://iface.calretro.com/epws/wormhole/TransactionTest")
    @WebResult(name = "TransactionTestResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public TransactionTestResponse transactionTest(
            @WebParam(partName = "parameter", name = "TransactionTestRequest", targetNamespace = "http://iface.calretro.com/wormhole/") TransactionTestRequest parameter);

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.RepohandlerCallbackResponse
     */
    @WebMethod(operationName = "RepohandlerCallback", action = "http://iface.calretro.com/epws/wormhole/RepohandlerCallback")
    @WebResult(name = "RepohandlerCallbackResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public RepohandlerCallbackResponse repohandlerCallback(
            @WebParam(partName = "parameter", name = "RepohandlerCallbackRequest", targetNamespace = "http://iface.calretro.com/wormhole/") RepohandlerCallbackRequest parameter);

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.DeleteStudyResponse
     */
    @WebMethod(operationName = "DeleteStudy", action = "http://iface.calretro.com/epws/wormhole/DeleteStudy")
    @WebResult(name = "DeleteStudyResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public DeleteStudyResponse deleteStudy(
            @WebParam(partName = "parameter", name = "DeleteStudyRequest", targetNamespace = "http://iface.calretro.com/wormhole/") DeleteStudyRequest parameter);

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.CleanupObjectResponse
     */
    @WebMethod(operationName = "CleanupObject", action = "http://iface.calretro.com/epws/wormhole/CleanupObject")
    @WebResult(name = "CleanupObjectResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public CleanupObjectResponse cleanupObject(
            @WebParam(partName = "parameter", name = "CleanupObjectRequest", targetNamespace = "http://iface.calretro.com/wormhole/") CleanupObjectRequest parameter);

    /**
     * 
     * @param parameter
     * @return returns com.calretro.iface.wormhole.CleanupStudyResponse
     */
    @WebMethod(operationName = "CleanupStudy", action = "http://iface.calretro.com/epws/wormhole/CleanupStudy")
    @WebResult(name = "CleanupStudyResponse", targetNamespace = "http://iface.calretro.com/wormhole/", partName = "parameter")
    public CleanupStudyResponse cleanupStudy(
            @WebParam(partName = "parameter", name = "CleanupStudyRequest", targetNamespace = "http://iface.calretro.com/wormhole/") CleanupStudyRequest parameter);

}
