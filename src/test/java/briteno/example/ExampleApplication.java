/*
 * Example host: a Spring Boot web application serving GET /redirect?url=... through the resolver.
 */
package briteno.example;

import briteno.security.AccountRedirectResolver;
import jakarta.servlet.http.HttpServletRequest;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Scanning starts at briteno instead of briteno.example, so classes in sibling packages such as
 * briteno.security fall within the component scan.
 */
@SpringBootApplication(scanBasePackages = "briteno")
@RestController
public class ExampleApplication {

  private final AccountRedirectResolver resolver;

  public ExampleApplication(AccountRedirectResolver resolver) {
    this.resolver = resolver;
  }

  @GetMapping("/redirect")
  public String redirect(HttpServletRequest request, @RequestParam String url) {
    // The body has two lines: the resolved redirect target, then url rebased for this request.
    // Since url is required, Spring rejects a request without it before this runs.
    return resolver.resolve(request) + "\n" + resolver.rebase(request, url) + "\n";
  }

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

}
