// Stand-in for the OAID plugin's result callback, which OaidLoader loads by class name; used
// because the real plugin can't be had here. The package is the one OaidLoader names.
package com.reyun.plugin.oaid;

/** Told the outcome of GetOaidManager.doGetOaid; OaidLoader implements it with a proxy. */
public interface OaidResultCallback {

    void doGetSuccess(Result result);

    void doGetFailed(String reason);

    /** The OAID handed to doGetSuccess; OaidLoader reads it reflectively through getOaid(). */
    final class Result {
        private final String oaid;

        public Result(String oaid) {
            this.oaid = oaid;
        }

        public String getOaid() {
            return oaid;
        }
    }
}
