package flipboard.util;

/** A view standing in front of metered content. */
public interface MeteredView {
    String getViewType();

    void setExitPath(MeteringHelper.ExitPath exitPath);
}
