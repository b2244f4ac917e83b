package multime;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * An application hosted by the container. It is created by {@link MultiME}, which makes it the
 * application in front while its constructor runs, and it leaves through {@link #notifyDestroyed}.
 */
public abstract class FakeMIDlet {
    FakeDisplay display;

    protected FakeMIDlet() {
        MultiME.front = this;
    }

    public abstract void startApp();

    public abstract void pauseApp();

    public abstract void destroyApp(boolean unconditional);

    /** Drops the application and shows the container's list again. */
    public final void notifyDestroyed() {
        MultiME.closed(this);
    }

    public final String getAppProperty(String key) {
        return MultiME.instance.getAppProperty(key);
    }

    public final boolean platformRequest(String url) throws ConnectionNotFoundException {
        return MultiME.instance.platformRequest(url);
    }
}
