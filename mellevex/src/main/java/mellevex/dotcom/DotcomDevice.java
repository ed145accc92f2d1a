package mellevex.dotcom;

/**
 * A server of the store chain, as its record describes it.
 */
public class DotcomDevice {
    String id;
    boolean dbOnly;

    public DotcomDevice(String id, boolean dbOnly) {
        this.id = id;
        this.dbOnly = dbOnly;
    }

    public String getId() {
        return id;
    }

    public boolean isDbOnly() {
        return dbOnly;
    }
}
