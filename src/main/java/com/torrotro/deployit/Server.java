/*
 * Boots the server in one pass. start scans the com.torrotro classes, builds a Spring context from
 * them plus the given configuration, and binds the JDK HTTP server to httpBindAddress and
 * httpPort. It then hands each Spring bean that is a JAX-RS provider or root resource to RESTEasy
 * and puts Basic authentication in front. The returned Server keeps the HTTP server, its thread
 * pool and the Spring context so that a ShutdownEvent on the event bus can close all three.
 */
package com.torrotro.deployit;

import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.torrotro.deployit.core.rest.api.MetadataServiceImpl;
import com.torrotro.deployit.core.rest.api.RepositoryResource;
import com.torrotro.deployit.core.rest.resteasy.Mime4jStorageProvider;
import com.torrotro.deployit.event.EventBusHolder;
import com.torrotro.deployit.event.ShutdownEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.ext.Provider;

import nl.javadude.scannit.Configuration;
import nl.javadude.scannit.Scannit;
import nl.javadude.scannit.scanner.MethodAnnotationScanner;
import nl.javadude.scannit.scanner.TypeAnnotationScanner;

import org.apache.james.mime4j.storage.DefaultStorageProvider;
import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;
import org.jboss.resteasy.spi.ResteasyDeployment;
import org.jboss.resteasy.util.GetRestful;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the REST API on the JDK's HTTP server, with the Spring beans of com.torrotro as its
 * resources and providers. A ShutdownEvent stops it.
 */
public class Server {

    private final HttpServer httpServer;
    private final ExecutorService executor;
    final AnnotationConfigApplicationContext context;

    private Server(HttpServer httpServer, ExecutorService executor, AnnotationConfigApplicationContext context) {
        this.httpServer = httpServer;
        this.executor = executor;
        this.context = context;
    }

    public static void main(String[] args) throws IOException {
        Properties configuration = new Properties();
        // The configuration file is the first argument, or else conf/server.conf under the working
        // directory; a missing file ends startup with the IOException.
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "conf/server.conf")) {
            configuration.load(in);
        }
        System.out.println("Listening on " + start(configuration).getUrl());
    }

    public static synchronized Server start(Properties configuration) throws IOException {
        // Scannit is booted once per JVM, and start is synchronized so that two callers cannot
        // both boot it.
        if (!Scannit.isBooted()) {
            Scannit.boot(Configuration.config().with(new MethodAnnotationScanner(), new TypeAnnotationScanner()).scan("com.torrotro"));
        }
        DefaultStorageProvider.setInstance(new Mime4jStorageProvider());
        // Creating the state here registers it on the event bus before any request can raise a
        // maintenance event.
        ServerState.getInstance();

        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Registered before refresh so that scanned beans can be wired with the configuration
        // under this name.
        context.getBeanFactory().registerSingleton("serverConfiguration", configuration);
        context.register(RepositoryResource.class, MetadataServiceImpl.class);
        context.scan("com.torrotro");
        context.refresh();

        // Both httpBindAddress and httpPort must be set: a missing port fails in parseInt, and a
        // missing address fails in InetSocketAddress. A backlog of 0 leaves the queue length to
        // the system.
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(configuration.getProperty("httpBindAddress"),
                Integer.parseInt(configuration.getProperty("httpPort"))), 0);
        // Exchanges run on a cached pool, so concurrent requests each get a thread. The pool is
        // kept so it can be shut down with the server.
        ExecutorService executor = Executors.newCachedThreadPool();
        httpServer.setExecutor(executor);
        HttpContextBuilder contextBuilder = new HttpContextBuilder();
        contextBuilder.setPath("/");
        HttpContext httpContext = contextBuilder.bind(httpServer);
        ResteasyDeployment deployment = contextBuilder.getDeployment();
        Collection<Object> beans = context.getBeansOfType(Object.class).values();
        for (Object bean : beans) {
            if (bean.getClass().isAnnotationPresent(Provider.class)) {
                deployment.getProviderFactory().registerProviderInstance(bean);
            }
        }
        // the resources come after the providers, which convert their parameters
        for (Object bean : beans) {
            if (GetRestful.isRootResource(bean.getClass())) {
                deployment.getRegistry().addSingletonResource(bean);
            }
        }
        // Added to the one context bound at /, so every path needs credentials.
        httpContext.getFilters().add(new BasicAuthenticationFilter(configuration));

        Server server = new Server(httpServer, executor, context);
        EventBusHolder.register(server);
        httpServer.start();
        return server;
    }

    public String getUrl() {
        InetSocketAddress address = httpServer.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/";
    }

    /**
     * Stops in another thread, so that the request that asked for it is answered first.
     */
    @Subscribe
    public void shutdown(ShutdownEvent event) {
        // Unregistering first means a second ShutdownEvent does not start another stop.
        EventBusHolder.unregister(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Waits at most 5 seconds for open exchanges, then releases the pool threads and
                // the Spring beans.
                httpServer.stop(5);
                executor.shutdown();
                context.close();
            }
        }).start();
    }
}
