package draletra.events

import akka.actor.ActorSystem
import com.spingo.op_rabbit.ConnectionParams

import scala.concurrent.Future
import scala.util.Try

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
