// Stand-in for the host's cloud HTTP client factory: plain Apache HttpClient clients.
package standin.host;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import aQute.bnd.annotation.component.Component;

import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;

@Component
public class PredixCloudHttpClientFactoryService implements IPredixCloudHttpClientFactory {
    @Override
    public IHttpClient createPredixCloudHttpClient() {
        return new Client();
    }

    @Override
    public void deleteHttpClient(IHttpClient client) {
        try {
            ((Client) client).http.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class Client implements IHttpClient {
        private final CloseableHttpClient http = HttpClients.createDefault();

        @Override
        public HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException {
            HttpResponse response = http.execute(request);
            String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            return new HttpResponseWrapper(response.getStatusLine().getStatusCode(), content);
        }
    }
}
