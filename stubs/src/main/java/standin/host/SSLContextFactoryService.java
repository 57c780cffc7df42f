// Stand-in for the host's SSL context factory: the JVM's default client context.
package standin.host;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

@Component
public class SSLContextFactoryService implements ISSLContextFactoryService {
    @Override
    public SSLContext createClientSSLContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
