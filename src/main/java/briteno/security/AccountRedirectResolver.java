/*
 * Picks a redirect target per request: the login GUI url when the request's host and port match
 * the configured login GUI url, otherwise the account url. The login GUI authority is computed
 * once at construction, and rebase calls resolve to decide whether to rewrite a url onto the login
 * GUI origin.
 */
package briteno.security;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Selects the redirect target (account vs. login GUI) from the interaction host.
 */
@Component
public class AccountRedirectResolver {

  private final String accountRedirectUrl;
  private final String loginGuiRedirectUrl;
  private final String loginGuiAuthority;

  public AccountRedirectResolver(@Value("${account_redirect_url}") String accountRedirectUrl,
                                 @Value("${login_gui_redirect_url:}") String loginGuiRedirectUrl) {
    this.accountRedirectUrl = accountRedirectUrl;
    this.loginGuiRedirectUrl = loginGuiRedirectUrl;
    // Null when no login GUI url is configured, so resolve always returns the account url and
    // rebase returns its input unchanged.
    this.loginGuiAuthority = StringUtils.hasText(loginGuiRedirectUrl) ? authority(URI.create(loginGuiRedirectUrl)) : null;
  }

  public String resolve(HttpServletRequest request) {
    if (loginGuiAuthority == null) {
      return accountRedirectUrl;
    }
    // Case is ignored, so an https request for host H on port 443 matches a configured https url
    // for h without a port.
    return loginGuiAuthority.equalsIgnoreCase(authority(request)) ? loginGuiRedirectUrl : accountRedirectUrl;
  }

  /**
   * Re-bases an absolute url onto the login GUI's scheme, host and port when the
   * login GUI is the resolved target, preserving path and query.
   */
  public String rebase(HttpServletRequest request, String url) {
    if (loginGuiAuthority == null || !StringUtils.hasText(url) || !loginGuiRedirectUrl.equals(resolve(request))) {
      return url;
    }
    URI base = URI.create(loginGuiRedirectUrl);
    // A login GUI url without a port gives -1, which clears any port in the rewritten url.
    return UriComponentsBuilder.fromUriString(url)
        .scheme(base.getScheme())
        .host(base.getHost())
        .port(base.getPort())
        .build()
        .toUriString();
  }

  private String authority(HttpServletRequest request) {
    return authority(request.getServerName(), request.getServerPort(), request.getScheme());
  }

  private String authority(URI uri) {
    return authority(uri.getHost(), uri.getPort(), uri.getScheme());
  }

  private String authority(String host, int port, String scheme) {
    // An https request on port 443 gives just the host, the same as a url with no port.
    boolean defaultPort = port <= 0
        || ("https".equalsIgnoreCase(scheme) && port == 443)
        || ("http".equalsIgnoreCase(scheme) && port == 80);
    return defaultPort ? host : host + ":" + port;
  }

}
