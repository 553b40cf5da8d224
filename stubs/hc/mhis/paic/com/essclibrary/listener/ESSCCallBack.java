/* Stand-in for the ESSC social security card SDK (outside code no registry serves): the result
 * callback of EsscSDK.startSdk. */
package hc.mhis.paic.com.essclibrary.listener;

public interface ESSCCallBack {
    /** Called on the main thread with the body of the service's answer. */
    void onESSCResult(String result);
}
