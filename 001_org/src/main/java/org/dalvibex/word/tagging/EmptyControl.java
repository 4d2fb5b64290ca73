package org.dalvibex.word.tagging;

/**
 * The control without content that stands for "no parent control"; NULL is its only instance.
 */
public final class EmptyControl implements IContentControl {

    public static final EmptyControl NULL = new EmptyControl();

    private EmptyControl() {
    }

    @Override
    public String text() {
        return "";
    }

    @Override
    public String getTag() {
        return "";
    }

    @Override
    public String getId() {
        return "";
    }

    @Override
    public IContentControl getParentControl() {
        return null;
    }

    @Override
    public IContentControl findContentControl(String id) {
        return null;
    }

    /**
     * It has no content of its own, so it counts as showing its placeholder.
     */
    @Override
    public int getContentType(boolean forRecurse) {
        return PLACEHOLDER_CONTENT;
    }
}
