package io.ralravex.sdk;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of the SDK: sends a unify request to the environment it names.
 */
public final class GETSUnifySDK {

    private static final Logger logger = LoggerFactory.getLogger(GETSUnifySDK.class);

    private GETSUnifySDK() {}

    /**
     * Sends a unify request through a new APIClient for the environment that
     * {@code request.getEnv()} names (case is ignored), with the request's API key and the
     * default retry configuration.
     * @param request the unify request
     * @return the API's answer
     * @throws SDKException with UNSUPPORTED_ENVIRONMENT if the env names no Environment, or if the
     *         request fails
     */
    public static UnifyResponse pushToUnify(UnifyRequest request) throws SDKException {
        // Resolved first, so an unknown env fails before any client is built or any request is
        // sent.
        Environment environment = resolveEnvironment(request.getEnv());
        logger.debug("Pushing request {} to environment {}", request.getRequestId(), environment);
        // A new client is built per call, so state that an APIClient keeps, such as its circuit
        // breaker, does not carry over between calls.
        APIClient client = new APIClient(request.getApiKey(), environment, RetryConfig.defaultConfig());
        return client.sendUnifyRequest(request);
    }

    private static Environment resolveEnvironment(String env) throws SDKException {
        for (Environment environment : Environment.values()) {
            // Matches any casing of a constant's name. A null env matches nothing and ends in
            // UNSUPPORTED_ENVIRONMENT.
            if (environment.name().equalsIgnoreCase(env)) {
                return environment;
            }
        }
        throw new SDKException(new ErrorDetail(ErrorCode.UNSUPPORTED_ENVIRONMENT,
                "Unsupported environment: " + env,
                "Set env to one of " + Arrays.toString(Environment.values())));
    }
}
