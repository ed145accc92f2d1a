package mellevex.dcprocessing;

public class StudyRemover {

    /** How a study is removed. */
    public enum OBS_MODE { REGULAR, INVALIDATE, NUKE, OBSOLETE }
}
