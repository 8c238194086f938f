/*
 * Supplies an Android Context and the CoreFacade to callers.
 */
package context;

import android.content.Context;

import facade.CoreFacade;

public interface ContextProvider {
    Context getContext();
    CoreFacade getCore();
}
