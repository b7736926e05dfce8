/*
 * Checks how AccountRedirectResolver picks between the account redirect URL and an optional login
 * GUI URL, and how it rebases a callback URL, based on the request's scheme, host and port. Each
 * test builds a fresh Spring context through resolver(), which always sets account_redirect_url,
 * adds any extra properties, and returns the bean. Requests are mock servlet requests that carry
 * only a scheme, server name and port.
 */
package briteno.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;

class AccountRedirectResolverTest {

  private static final String ACCOUNT = "https://account.example.com/home";
  private static final String LOGIN = "http://login.example.com/";
  private static final String URL = "https://account.example.com:8443/cb?x=1";

  private static AccountRedirectResolver resolver(String... properties) {
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // The properties must reach the environment before refresh, since the bean is created during
      // refresh.
      TestPropertyValues.of("account_redirect_url=" + ACCOUNT).and(properties).applyTo(context);
      context.register(AccountRedirectResolver.class);
      context.refresh();
      return context.getBean(AccountRedirectResolver.class);
    }
  }

  private static MockHttpServletRequest request(String scheme, String host, int port) {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setScheme(scheme);
    request.setServerName(host);
    request.setServerPort(port);
    return request;
  }

  @Test
  void resolvePicksLoginGuiForItsHostOnly() {
    AccountRedirectResolver resolver = resolver("login_gui_redirect_url=" + LOGIN);
    // Only a request whose host matches the login GUI URL's host gets that URL; any other host
    // falls back to ACCOUNT.
    assertEquals(LOGIN, resolver.resolve(request("http", "login.example.com", 80)));
    assertEquals(ACCOUNT, resolver.resolve(request("http", "localhost", 80)));
  }

  @Test
  void rebaseMovesUrlOntoLoginGuiOriginForItsHostOnly() {
    AccountRedirectResolver resolver = resolver("login_gui_redirect_url=" + LOGIN);
    // The scheme, host and port come from LOGIN, while the path and query of URL are kept, so
    // https on port 8443 becomes http with no port.
    assertEquals("http://login.example.com/cb?x=1", resolver.rebase(request("http", "login.example.com", 80), URL));
    assertEquals(URL, resolver.rebase(request("http", "localhost", 80), URL));
  }

  @Test
  void withoutLoginGuiUrlAlwaysAccountAndUrlUnchanged() {
    AccountRedirectResolver resolver = resolver();
    assertEquals(ACCOUNT, resolver.resolve(request("http", "login.example.com", 80)));
    assertEquals(URL, resolver.rebase(request("http", "login.example.com", 80), URL));
  }

  @Test
  void httpsDefaultPortAndHostCaseMatch() {
    AccountRedirectResolver resolver = resolver("login_gui_redirect_url=https://login.example.com/app");
    // The host matches regardless of case, and 443 counts as the https default when the configured
    // URL names no port.
    assertEquals("https://login.example.com/app", resolver.resolve(request("https", "LOGIN.example.com", 443)));
  }

  @Test
  void explicitLoginGuiPortMatchesAndIsWritten() {
    AccountRedirectResolver resolver = resolver("login_gui_redirect_url=https://login.example.com:9443/");
    // A request on 443 does not match the configured 9443, so the result falls back to ACCOUNT; a
    // request on 9443 matches, and that port is written into the rebased URL.
    assertEquals(ACCOUNT, resolver.resolve(request("https", "login.example.com", 443)));
    assertEquals("https://login.example.com:9443/cb?x=1", resolver.rebase(request("https", "login.example.com", 9443), URL));
  }

  @Test
  void emptyUrlIsNotRebased() {
    // An empty url comes back unchanged even on the login GUI host.
    assertEquals("", resolver("login_gui_redirect_url=" + LOGIN).rebase(request("http", "login.example.com", 80), ""));
  }

}
