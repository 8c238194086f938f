/*
 * Starts the SDK twice on one app and expects two "_appStart" events but only one "_appInstall".
 * It also checks that the first start registers the CoreFacade singleton and the app in
 * ProviderHolder.
 */
package facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import context.ProviderHolder;
import engine.config.SdkConfig;
import testsupport.SdkTestBase;

public class CoreFacadeTest extends SdkTestBase {

    @Test
    public void startSendsInstallOnceAndStartEachTime() throws Exception {
        startSdk(new SdkConfig());
        awaitEvent("_appInstall");
        awaitEvent("_appStart");
        assertSame(CoreFacade.getInstance(), ProviderHolder.getInstance().getCore());
        assertSame(app, ProviderHolder.getInstance().getContext());

        startSdk(new SdkConfig());
        // Polls by hand instead of using awaitEvent, because awaitEvent would already find the
        // first start's event; on timeout the equality checks below report the counts.
        long end = System.currentTimeMillis() + 20000;
        while (events("_appStart").size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals(2, events("_appStart").size());
        assertEquals(1, events("_appInstall").size());
    }
}
