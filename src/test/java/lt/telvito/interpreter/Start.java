package lt.telvito.interpreter;

import org.junit.Test;

/**
 * The start: opens the app under Robolectric, its host here, with the stand-in server up, and
 * prints what a user's first screen is made of. Run with: mvn -q test -Dtest=Start
 */
public class Start extends AppTest {
    @Test public void start() throws Exception {
        settings("apiKey", KEY, "aiKey", AI_KEY, "aiBase", server.aiBase());
        System.out.println("page:      " + org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl());
        System.out.println("interface: Native (" + bridge.getClass().getName() + ")");
        System.out.println("version(): " + call("version"));
        System.out.println("state():    " + call("state"));
        System.out.println("getSettings(): " + call("getSettings"));
        System.out.println("list():     " + call("list"));
    }
}
