/*
 * Pairs a RemoteConfig payload with a server signature string; toString renders both, the data
 * through its own toString.
 */
package ir.brivato.seyad.model;

public class RemoteConfigResponse {
    public RemoteConfig data;
    public String signature; // امضای سرور

    @Override
    public String toString() {
        return "RemoteConfigResponse{data=" + data +
                ", signature='" + signature + '\'' +
                "}";
    }
}
