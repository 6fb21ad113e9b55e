package transport;

/**
 * A transport handler as the handler config loads it by class name (its constructor takes the config's Handler).
 */
public interface GatewayHandler extends TransportHandler
{
}
