package com.calretro.iface.wormhole;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.calretro.iface.wormhole package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.calretro.iface.wormhole
     * 
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link DeleteStudyResponse }
     * 
     */
    public DeleteStudyResponse createDeleteStudyResponse()
    {
        // Every factory method returns a new instance with all fields null, so required elements
        // such as Transaction still have to be set before marshalling. WormholePortType names this
        // class in @XmlSeeAlso, so a JAXBContext built for the port also binds every type created
        // here.
        return new DeleteStudyResponse();
    }

    /**
     * Create an instance of {@link TransactionTestResponse }
     * 
     */
    public TransactionTestResponse createTransactionTestResponse()
    {
        return new TransactionTestResponse();
    }

    /**
     * Create an instance of {@link StoreDicomObjectResponse }
     * 
     */
    public StoreDicomObjectResponse createStoreDicomObjectResponse()
    {
        return new StoreDicomObjectResponse();
    }

    /**
     * Create an instance of {@link TransactionTestRequest }
     * 
     */
    public TransactionTestRequest createTransactionTestRequest()
    {
        return new TransactionTestRequest();
    }

    /**
     * Create an instance of {@link RepohandlerCallbackResponse }
     * 
     */
    public RepohandlerCallbackResponse createRepohandlerCallbackResponse()
    {
        return new RepohandlerCallbackResponse();
    }

    /**
     * Create an instance of {@link ResponseBase }
     * 
     */
    public ResponseBase createResponseBase()
    {
        return new ResponseBase();
    }

    /**
     * Create an instance of {@link ValidateResponse }
     * 
     */
    public ValidateResponse createValidateResponse()
    {
        return new ValidateResponse();
    }

    /**
     * Create an instance of {@link CleanupStudyRequest }
     * 
     */
    public CleanupStudyRequest createCleanupStudyRequest()
    {
        return new CleanupStudyRequest();
    }

    /**
     * Create an instance of {@link CleanupObjectRequest }
     * 
     */
    public CleanupObjectRequest createCleanupObjectRequest()
    {
        return new CleanupObjectRequest();
    }

    /**
     * Create an instance of {@link RepohandlerCallbackRequest }
     * 
     */
    public RepohandlerCallbackRequest createRepohandlerCallbackRequest()
    {
        return new RepohandlerCallbackRequest();
    }

    /**
     * Create an instance of {@link CleanupStudyResponse }
     * 
     */
    public CleanupStudyResponse createCleanupStudyResponse()
    {
        return new CleanupStudyResponse();
    }

    /**
     * Create an instance of {@link ValidateRequest.MountPoints }
     * 
     */
    public ValidateRequest.MountPoints createValidateRequestMountPoints()
    {
        // MountPoints is nested in ValidateRequest and is created on its own here; the returned
        // instance is not attached to any ValidateRequest until the caller does so.
        return new ValidateRequest.MountPoints();
    }

    /**
     * Create an instance of {@link CleanupObjectResponse }
     * 
     */
    public CleanupObjectResponse createCleanupObjectResponse()
    {
        return new CleanupObjectResponse();
    }

    /**
     * Create an instance of {@link StoreDicomObjectRequest }
     * 
     */
    public StoreDicomObjectRequest createStoreDicomObjectRequest()
    {
        return new StoreDicomObjectRequest();
    }

    /**
     * Create an instance of {@link RequestBase }
     * 
     */
    public RequestBase createRequestBase()
    {
        // RequestBase has no @XmlRootElement, so an instance from here cannot be marshalled as a
        // document by itself. It has to be wrapped in a JAXBElement or used through a subclass
        // such as StoreDicomObjectRequest.
        return new RequestBase();
    }

    /**
     * Create an instance of {@link ValidateRequest }
     * 
     */
    public ValidateRequest createValidateRequest()
    {
        return new ValidateRequest();
    }

    /**
     * Create an instance of {@link DeleteStudyRequest }
     * 
     */
    public DeleteStudyRequest createDeleteStudyRequest()
    {
        return new DeleteStudyRequest();
    }

}
