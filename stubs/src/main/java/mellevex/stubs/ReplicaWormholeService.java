/*
 * A replacement standing in for the replica server's wormhole SOAP service, for runs and tests on
 * this machine. It publishes WormholePortType at http://127.0.0.1:PORT/epws/wormhole and does the
 * work with files: the origin's repository as the replica sees it (originRepository) and the
 * replica's own store directory (store).
 *
 * Usage: ReplicaWormholeService <port> <originRepositoryDir> <storeDir>
 */
package mellevex.stubs;

import com.calretro.iface.wormhole.CleanupObjectRequest;
import com.calretro.iface.wormhole.CleanupObjectResponse;
import com.calretro.iface.wormhole.CleanupStudyRequest;
import com.calretro.iface.wormhole.CleanupStudyResponse;
import com.calretro.iface.wormhole.DeleteStudyRequest;
import com.calretro.iface.wormhole.DeleteStudyResponse;
import com.calretro.iface.wormhole.RepohandlerCallbackRequest;
import com.calretro.iface.wormhole.RepohandlerCallbackResponse;
import com.calretro.iface.wormhole.RequestBase;
import com.calretro.iface.wormhole.ResponseBase;
import com.calretro.iface.wormhole.StoreDicomObjectRequest;
import com.calretro.iface.wormhole.StoreDicomObjectResponse;
import com.calretro.iface.wormhole.TransactionTestRequest;
import com.calretro.iface.wormhole.TransactionTestResponse;
import com.calretro.iface.wormhole.ValidateRequest;
import com.calretro.iface.wormhole.ValidateResponse;
import com.calretro.iface.wormhole.WormholePortType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.calretro.iface.wormhole.WormholePortType", serviceName = "WormholeService", portName = "WormholePort", targetNamespace = "http://iface.calretro.com/wormhole/")
public class ReplicaWormholeService implements WormholePortType
{

    private final File originRepository;
    private final File store;

    public ReplicaWormholeService(File originRepository, File store)
    {
        this.originRepository = originRepository;
        this.store = store;
    }

    /**
     * Publishes a service at http://127.0.0.1:PORT/epws/wormhole; endpoint.stop() ends it.
     */
    public static Endpoint publish(int port, File originRepository, File store)
    {
        return Endpoint.publish(address(port), new ReplicaWormholeService(originRepository, store));
    }

    public static void main(String[] args)
    {
        if (args.length != 3)
        {
            System.err.println("usage: ReplicaWormholeService <port> <originRepositoryDir> <storeDir>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        publish(port, new File(args[1]), new File(args[2]));
        // The HTTP server's own thread keeps the process running.
        System.out.println("ReplicaWormholeService listening at " + address(port));
    }

    static String address(int port)
    {
        return "http://127.0.0.1:" + port + "/epws/wormhole";
    }

    public ValidateResponse validate(ValidateRequest parameter)
    {
        List<String> errors = new ArrayList<String>();
        for (ValidateRequest.MountPoints mp : parameter.getMountPoints())
        {
            File testFile = new File(new File(mount(mp.getMointPoint()), "tmp"), String.valueOf(mp.getTestFile()));
            if (!testFile.isFile())
            {
                errors.add("Cannot see " + testFile);
            }
        }
        return answer(new ValidateResponse(), "Validate", parameter, errors);
    }

    public StoreDicomObjectResponse storeDicomObject(StoreDicomObjectRequest value)
    {
        List<String> errors = new ArrayList<String>();
        if (isEmpty(value.getStudy()) || isEmpty(value.getObject()))
        {
            errors.add("Study and Object are required");
        }
        else
        {
            File source = new File(new File(mount(value.getRepoMount()), value.getStudy()), value.getObject());
            File target = new File(new File(store, value.getStudy()), value.getObject());
            if (!source.isFile())
            {
                errors.add("Missing source " + source);
            }
            else
            {
                try
                {
                    Files.createDirectories(target.getParentFile().toPath());
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                catch (IOException e)
                {
                    errors.add("Copying " + source + " to " + target + " failed: " + e);
                }
            }
        }
        return answer(new StoreDicomObjectResponse(), "StoreDicomObject", value, errors);
    }

    public TransactionTestResponse transactionTest(TransactionTestRequest parameter)
    {
        return answer(new TransactionTestResponse(), "TransactionTest", parameter, new ArrayList<String>());
    }

    public RepohandlerCallbackResponse repohandlerCallback(RepohandlerCallbackRequest parameter)
    {
        List<String> errors = new ArrayList<String>();
        if (isEmpty(parameter.getStudy()))
        {
            errors.add("Study is required");
        }
        else
        {
            File study = new File(mount(parameter.getRepoMount()), parameter.getStudy());
            if (!study.exists())
            {
                errors.add("Study not found at " + study);
            }
        }
        return answer(new RepohandlerCallbackResponse(), "RepohandlerCallback", parameter, errors);
    }

    public DeleteStudyResponse deleteStudy(DeleteStudyRequest parameter)
    {
        List<String> errors = new ArrayList<String>();
        if (isEmpty(parameter.getStudy()))
        {
            errors.add("Study is required");
        }
        else
        {
            File target = new File(store, parameter.getStudy());
            if (!isEmpty(parameter.getFolder()))
            {
                target = new File(target, parameter.getFolder());
            }
            delete(target, errors);
        }
        return answer(new DeleteStudyResponse(), "DeleteStudy(" + parameter.getOper() + ")", parameter, errors);
    }

    public CleanupObjectResponse cleanupObject(CleanupObjectRequest parameter)
    {
        List<String> errors = new ArrayList<String>();
        if (isEmpty(parameter.getStudy()) || isEmpty(parameter.getObject()))
        {
            errors.add("Study and Object are required");
        }
        else
        {
            delete(new File(new File(store, parameter.getStudy()), parameter.getObject()), errors);
        }
        return answer(new CleanupObjectResponse(), "CleanupObject", parameter, errors);
    }

    public CleanupStudyResponse cleanupStudy(CleanupStudyRequest parameter)
    {
        List<String> errors = new ArrayList<String>();
        if (isEmpty(parameter.getStudy()))
        {
            errors.add("Study is required");
        }
        else
        {
            delete(new File(store, parameter.getStudy()), errors);
        }
        return answer(new CleanupStudyResponse(), "CleanupStudy", parameter, errors);
    }

    /**
     * The mount directory in the origin's repository; a null or empty mount is the repository
     * root.
     */
    private File mount(String mount)
    {
        return isEmpty(mount) ? originRepository : new File(originRepository, mount);
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    /**
     * Deletes file, a directory with all it holds; an absent file is no error.
     */
    private static void delete(File file, List<String> errors)
    {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                delete(child, errors);
            }
        }
        try
        {
            Files.deleteIfExists(file.toPath());
        }
        catch (IOException e)
        {
            errors.add("Cannot delete " + file + ": " + e);
        }
    }

    private static <R extends ResponseBase> R answer(R response, String operation, RequestBase request,
            List<String> errors)
    {
        response.setResult(errors.isEmpty() ? "OK" : "ERROR");
        response.getErrorMessage().addAll(errors);
        System.err.println("ReplicaWormholeService: " + operation + " transaction=" + request.getTransaction()
                + " " + response.getResult() + (errors.isEmpty() ? "" : " " + errors));
        return response;
    }

}
