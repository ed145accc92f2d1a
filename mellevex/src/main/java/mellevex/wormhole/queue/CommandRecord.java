/*
 * Holds one queue row as four strings (id, time tag, command name and JSON parameters) as
 * Replicator.next reads them; Replicator deletes by the id and builds the transaction id from the
 * id and time tag.
 */
package mellevex.wormhole.queue;

public class CommandRecord {
    String id;
    String timeTag;
    String command;
    String params;

    public CommandRecord(String id, String timeTag, String command, String params) {
        this.id = id;
        this.timeTag = timeTag;
        this.command = command;
        this.params = params;
    }

    public String getId() {
        return this.id;
    }
    
    public String getTimeTag() {
        return this.timeTag;
    }
    
    public String getCommand() {
        return this.command;
    }

    public String getParams() {
        return this.params;
    }
}
