/*
 * Checks that publishing through the inherited event components fails its future with a
 * ConfigException.
 */
package draletra.events

import scala.concurrent._, duration._

class EventsTest extends DefaultEventComponents {
  val actorSystem = akka.actor.ActorSystem()

  /**
   * Await.ready does not rethrow, so failed.get unwraps the failure and throws if publish
   * succeeded.
   */
  def testMissingConfigFailsThePublish = assert(
    Await.ready(publish(RoutingKey("a"), "a"), 9.seconds).value.get.failed.get.isInstanceOf[com.typesafe.config.ConfigException])
}
