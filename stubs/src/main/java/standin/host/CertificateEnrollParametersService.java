// Stand-in for the host's enrollment information: the values come from the framework properties
// com.ge.dspmicro.enrollinfo.edgeManagerURL, .serialNumber and .sharedSecret.
package standin.host;

import org.osgi.framework.BundleContext;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

@Component
public class CertificateEnrollParametersService implements ICertificateEnrollParameters {
    private static final String PREFIX = "com.ge.dspmicro.enrollinfo.";
    private BundleContext context;

    @Activate
    public void activate(BundleContext context) {
        this.context = context;
    }

    @Override
    public String getEdgeManagerURL() {
        return context.getProperty(PREFIX + "edgeManagerURL");
    }

    @Override
    public String getSerialNumber() {
        return context.getProperty(PREFIX + "serialNumber");
    }

    @Override
    public String getSharedSecret() {
        return context.getProperty(PREFIX + "sharedSecret");
    }
}
