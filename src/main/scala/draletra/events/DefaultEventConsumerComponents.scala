/*
 * Builds an event consumer from an eventRouter that the concrete class supplies, binding the
 * router's routing keys and reusing the mixed-in RabbitMQ control, actor system and logger.
 */
package draletra.events

import shapeless.Lazy

trait DefaultEventConsumerComponents
    extends DefaultEventComponents
    with InitEventQueue.Components
    with ConsumerQueue.Components {
  this: ComponentName.Components =>

  def eventRouter: EventRouter

  /**
   * This is lazy so that eventRouter, defined later by the concrete class, is already initialised
   * when it is first read.
   */
  override lazy val boundRoutingKeys: Set[RoutingKey] = eventRouter.boundRoutingKeys.toSet

  lazy val eventConsumer: EventConsumer =
    EventConsumer.defaultEventConsumer(
      InitEventQueue.initEventQueueFromRabbitControl(Lazy(asyncRabbitControl), Lazy(this), Lazy(this)),
      eventRouter,
      asyncRabbitControl,
      this,
      eventActorSystem,
      eventLogger
    )
}
