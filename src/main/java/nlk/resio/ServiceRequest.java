/*
 * Wraps one Serializable parameter for Service.requestToService, as AdminServiceHelper does with a
 * MailMessage.
 */
package nlk.resio;

import java.io.Serializable;

/**
 * A request wrapped for a service: the service reads its parameter.
 */
public class ServiceRequest implements Serializable {
    private Serializable _param;

    public ServiceRequest(Serializable param) {
        _param = param;
    }

    public Serializable getServiceParam() {
        return _param;
    }
}
