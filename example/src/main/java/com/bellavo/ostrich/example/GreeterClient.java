/*
 * Example client that waits until Spring publishes ApplicationReadyEvent. It then sends one
 * SayHello for each non-option command-line argument through the injected Greeter stub and logs
 * each reply.
 */
package com.bellavo.ostrich.example;

import com.bellavo.ostrich.springboot.annotations.OstrichStub;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Greets each plain command-line argument once the application, and so its ostrich server, has started.
 */
@Component
public class GreeterClient {
    private static final Logger LOG = LoggerFactory.getLogger(GreeterClient.class);

    @OstrichStub
    @Autowired
    private GreeterGrpc.GreeterBlockingStub greeterStub;

    @Autowired
    private ApplicationArguments arguments;

    @EventListener(ApplicationReadyEvent.class)
    public void greet() {
        // Example: "--debug alice bob" greets alice and then bob, because arguments starting with
        // -- are options and are skipped.
        for (String name : arguments.getNonOptionArgs()) {
            // withWaitForReady makes each call wait while the channel has no ready connection,
            // e.g. before the agent lists a Greeter instance, instead of failing at once with
            // UNAVAILABLE.
            HelloReply reply = greeterStub.withWaitForReady()
                    .sayHello(HelloRequest.newBuilder().setName(name).build());
            LOG.info("Reply: {}", reply.getMessage());
        }
    }
}
