/*
 * Registers the flow control settings and, in createComponents, builds one FlowControlSettings and
 * one FlowControlFilterHandler per node. Returning them together with the shared HttpStats makes
 * them injectable into the transport actions. The HTTP transport supplier hands the same handler
 * and HttpStats to FlowControlHttpServerTransport, so the transport and the stats and access log
 * actions work on one shared state. getActions ties each ActionType to its transport class, and
 * getRestHandlers exposes the two REST front ends that call them.
 */
package org.elasticsearch.flowcontrol;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.lucene.util.SetOnce;
import org.elasticsearch.access.RestAccessLogAction;
import org.elasticsearch.access.TransportAccessLogAction;
import org.elasticsearch.access.TransportSetAccessLogAction;
import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.ActionResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.metadata.IndexNameExpressionResolver;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.cluster.service.ClusterService;
import org.elasticsearch.common.io.stream.NamedWriteableRegistry;
import org.elasticsearch.common.network.NetworkService;
import org.elasticsearch.common.settings.ClusterSettings;
import org.elasticsearch.common.settings.IndexScopedSettings;
import org.elasticsearch.common.settings.Setting;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.settings.SettingsFilter;
import org.elasticsearch.common.util.BigArrays;
import org.elasticsearch.common.util.PageCacheRecycler;
import org.elasticsearch.common.xcontent.NamedXContentRegistry;
import org.elasticsearch.env.Environment;
import org.elasticsearch.env.NodeEnvironment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.http.netty4.FlowControlHttpServerTransport;
import org.elasticsearch.indices.breaker.CircuitBreakerService;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.NetworkPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.repositories.RepositoriesService;
import org.elasticsearch.rest.RestController;
import org.elasticsearch.rest.RestHandler;
import org.elasticsearch.script.ScriptService;
import org.elasticsearch.threadpool.ThreadPool;
import org.elasticsearch.watcher.ResourceWatcherService;

/**
 * Joins flow control to the node: its settings, one FlowControlSettings and FlowControlFilterHandler
 * per node, the HTTP transport chosen with http.type: flowcontrol-netty4, and the REST APIs.
 */
public class FlowControlPlugin extends Plugin implements NetworkPlugin, ActionPlugin {

    /**
     * The value to set as http.type so the node picks the transport supplied by getHttpTransports.
     */
    public static final String FLOW_CONTROL_HTTP_TRANSPORT = "flowcontrol-netty4";

    /**
     * Filled in createComponents and read lazily by the transport supplier; a second set throws,
     * so this plugin instance holds at most one handler.
     */
    private final SetOnce<FlowControlFilterHandler> flowControlFilterHandler = new SetOnce<>();

    /**
     * Built with the plugin rather than in createComponents, so the same object reaches both the
     * transport and, through injection, TransportFlowControlStatsAction.
     */
    private final HttpStats httpStats = new HttpStats();

    @Override
    public List<Setting<?>> getSettings() {
        return FlowControlSettings.getSettings();
    }

    @Override
    public Collection<Object> createComponents(Client client, ClusterService clusterService, ThreadPool threadPool,
                                               ResourceWatcherService resourceWatcherService, ScriptService scriptService,
                                               NamedXContentRegistry xContentRegistry, Environment environment,
                                               NodeEnvironment nodeEnvironment, NamedWriteableRegistry namedWriteableRegistry,
                                               IndexNameExpressionResolver indexNameExpressionResolver,
                                               Supplier<RepositoriesService> repositoriesServiceSupplier) {
        // Built from the node settings plus ClusterSettings; this one instance goes to the handler
        // and is also returned below, so the injector and the handler share it.
        FlowControlSettings flowControlSettings = new FlowControlSettings(environment.settings(), clusterService.getClusterSettings());
        flowControlFilterHandler.set(new FlowControlFilterHandler(flowControlSettings));
        // Objects returned here become bindable by type, which is how the @Inject constructors of
        // the transport actions receive the handler, and the stats action also receives HttpStats.
        return Arrays.asList(flowControlSettings, flowControlFilterHandler.get(), httpStats);
    }

    @Override
    public Map<String, Supplier<HttpServerTransport>> getHttpTransports(Settings settings, ThreadPool threadPool, BigArrays bigArrays,
                                                                        PageCacheRecycler pageCacheRecycler,
                                                                        CircuitBreakerService circuitBreakerService,
                                                                        NamedXContentRegistry xContentRegistry,
                                                                        NetworkService networkService,
                                                                        HttpServerTransport.Dispatcher dispatcher,
                                                                        ClusterSettings clusterSettings) {
        // The supplier calls flowControlFilterHandler.get() only when the transport is created, so
        // createComponents must have run by then; before that, get() returns null.
        return Collections.singletonMap(FLOW_CONTROL_HTTP_TRANSPORT, () -> new FlowControlHttpServerTransport(settings, networkService,
                bigArrays, threadPool, xContentRegistry, dispatcher, clusterSettings, flowControlFilterHandler.get(), httpStats));
    }

    @Override
    public List<ActionHandler<? extends ActionRequest, ? extends ActionResponse>> getActions() {
        // Each pair lets client.execute with that TYPE reach the transport class, which the
        // injector then builds.
        return Arrays.asList(new ActionHandler<>(TransportFlowControlStatsAction.TYPE, TransportFlowControlStatsAction.class),
                new ActionHandler<>(TransportAccessLogAction.TYPE, TransportAccessLogAction.class),
                new ActionHandler<>(TransportSetAccessLogAction.TYPE, TransportSetAccessLogAction.class));
    }

    @Override
    public List<RestHandler> getRestHandlers(Settings settings, RestController restController, ClusterSettings clusterSettings,
                                             IndexScopedSettings indexScopedSettings, SettingsFilter settingsFilter,
                                             IndexNameExpressionResolver indexNameExpressionResolver,
                                             Supplier<DiscoveryNodes> nodesInCluster) {
        // Both handlers are created fresh here, keep no state of their own and reach the actions
        // above through client.execute.
        return Arrays.asList(new RestFlowControlStatsAction(), new RestAccessLogAction());
    }
}
