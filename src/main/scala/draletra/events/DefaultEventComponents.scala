/*
 * Wires RabbitMQ publishing and consuming onto an Akka actor system through stackable component
 * traits. Connection parameters load once as a Future, and the RabbitControl actor is created only
 * after they resolve. Both publishing and consumer startup wait on that actor's Future. Consumers
 * bind a queue, named by the component, to its routing keys and pass each message body to the
 * matching routes.
 */
package draletra.events

import akka.actor._
import com.spingo.op_rabbit._

import scala.concurrent._, ExecutionContext.Implicits.global
import scala.util.Try
import shapeless.Lazy

trait DefaultEventComponents
    extends EventBus.Components
    with AsyncRabbitControl.Components
    with ConnectionParamsComponents {
  def actorSystem: ActorSystem

  override def eventActorSystem: EventActorSystem = EventActorSystem(actorSystem)

  override lazy val connectionParams: Future[ConnectionParams] = {
    // Try turns a missing or invalid config into a failed Future instead of an exception on first
    // access.
    Future.fromTry(Try(ConnectionParams.fromConfig()))
  }
}

case class EventActorSystem(actorSystem: ActorSystem)
case class RoutingKey(value: String)
case class EventRouter(routes: (RoutingKey, String => Unit)*) { def boundRoutingKeys = routes.map(_._1) }
case class EventConsumer(initialized: Future[Unit])
trait ConnectionParamsComponents { def connectionParams: Future[ConnectionParams] }
object ComponentName { trait Components { def componentName: String } }
object ConsumerQueue { trait Components { def boundRoutingKeys: Set[RoutingKey] } }
object AsyncRabbitControl { trait Components extends ConnectionParamsComponents {
  def eventActorSystem: EventActorSystem
  /**
   * Being a lazy val, each component instance creates one RabbitControl actor; a failed
   * connectionParams Future fails every publish and consumer start that depends on it.
   */
  lazy val asyncRabbitControl = connectionParams.map(p => eventActorSystem.actorSystem.actorOf(Props(new RabbitControl(p))))
  def eventLogger = eventActorSystem.actorSystem.log
} }
object EventBus { trait Components extends AsyncRabbitControl.Components {
  def publish(key: RoutingKey, event: String) = asyncRabbitControl.map(_ ! Message.topic(event, key.value))
} }
object InitEventQueue { trait Components
  def initEventQueueFromRabbitControl(control: Lazy[_], name: Lazy[ComponentName.Components], queue: Lazy[ConsumerQueue.Components]) =
    Binding.topic(Queue(name.value.componentName), queue.value.boundRoutingKeys.toSeq.map(_.value))
}
object EventConsumer extends Directives {
  /**
   * A handler that throws gets the delivery nacked instead of acked.
   */
  implicit val recovery = RecoveryStrategy.nack()
  def defaultEventConsumer(queue: Binding, router: EventRouter, control: Future[ActorRef], unused: Any*) =
    // The backticked `key` pattern keeps only routes whose key equals the delivery's routing key.
    // Every match runs in declaration order, then the message is acked, even when no route
    // matched.
    EventConsumer(control.flatMap(Subscription.run(_)(channel() { consume(queue) { (body(as[String]) & routingKey) {
      (event, key) => for ((RoutingKey(`key`), route) <- router.routes) route(event); ack
    } } }).initialized))
}
