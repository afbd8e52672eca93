/*
 * Binds the ostrich.* properties and registers two beans: a server runner and a
 * ManagedChannelFactory aimed at the agent address and port from those properties. It also scans
 * the generated stubs package, so components there join the application context.
 */
package com.bellavo.ostrich.springboot;

import com.bellavo.ostrich.sdk.client.ManagedChannelFactory;
import com.bellavo.ostrich.springboot.server.OstrichSpringBootServerRunner;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Serves the application's @GrpcService beans and makes the stubs of its @OstrichStub fields.
 */
@Configuration
@EnableConfigurationProperties(OstrichSpringBootProperties.class)
@ComponentScan("com.bellavo.ostrich.generated.stubs")
public class OstrichSpringBootAutoConfiguration {

    @Bean
    public OstrichSpringBootServerRunner ostrichSpringBootServerRunner() {
        return new OstrichSpringBootServerRunner();
    }

    @Bean
    public ManagedChannelFactory managedChannelFactory(OstrichSpringBootProperties ostrichProperties) {
        return new ManagedChannelFactory(ostrichProperties.getAgent().getAddress(), ostrichProperties.getAgent().getPort());
    }
}
