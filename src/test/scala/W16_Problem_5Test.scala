/*
 * Runs W16_Problem_5.main on its own thread with console output captured, acting as two socket
 * servers that feed make and model JSON lines. It then polls the captured text for table rows:
 * models joined to makes by id, a bmw row padded with nulls, and no X5 row.
 */
import java.io.{ByteArrayOutputStream, PrintStream, PrintWriter}
import java.net.ServerSocket
import org.apache.spark.sql.SparkSession
import org.junit.Assert.assertTrue
import org.junit.Test
import scala.reflect.io.Directory

class W16_Problem_5Test {
  val bytes = new ByteArrayOutputStream()
  def output: String = bytes.toString("UTF-8")
  /**
   * Each output line must match the whole pattern, so patterns include the table row's leading
   * pipe.
   */
  def seen(pattern: String): Boolean = output.linesIterator.exists(_.matches(pattern))

  def awaitOutput(pattern: String): Unit = {
    // Polls every 500 ms for up to 90 seconds, then asserts once more so a failure shows all
    // output.
    val deadline = System.currentTimeMillis() + 90000
    while (!seen(pattern) && System.currentTimeMillis() < deadline)
      Thread.sleep(500)
    assertTrue(s"no line matching $pattern in:\n$output", seen(pattern))
  }

  def make(id: String, time: String): String =
    s"""{"make_id":"$id","make_display":"$id","make_is_common":"1","make_country":"X","make_dt":"2026-12-15 $time"}"""

  def model(name: String, id: String, time: String): String =
    s"""{"model_name":"$name","model_make_id":"$id","make_dtt":"2026-12-15 $time"}"""

  @Test def joinsModelsToMakesAndPadsUnmatchedMakes(): Unit = {
    // Clears checkpoint state left by earlier runs.
    new Directory(new java.io.File("checkpoint-Location12")).deleteRecursively()
    val makesServer = new ServerSocket(7649)
    val modelsServer = new ServerSocket(43)
    val program = new Thread(() => Console.withOut(new PrintStream(bytes, true, "UTF-8"))(W16_Problem_5.main(Array())))
    program.start()
    // accept blocks until the program connects, so the program thread must already be started.
    val makes = new PrintWriter(makesServer.accept().getOutputStream, true)
    val models = new PrintWriter(modelsServer.accept().getOutputStream, true)
    try {
      makes.println(make("ford", "10:00:00"))
      makes.println(make("bmw", "10:00:00"))
      // A malformed line; the later active-query check expects the stream to survive it.
      makes.println("not json")
      models.println(model("Focus", "ford", "10:10:00"))
      models.println(model("X5", "bmw", "10:20:00"))
      awaitOutput("""\|\s*ford\|.*\|\s*Focus\|\s*ford\|2026-12-15 10:10:00\|""")

      makes.println(make("toyota", "11:00:00"))
      models.println(model("Corolla", "toyota", "11:00:00"))
      awaitOutput("""\|\s*toyota\|.*\|\s*Corolla\|.*""")
      awaitOutput("""\|\s*bmw\|.*\|2026-12-15 10:00:00\|\s*null\|\s*null\|\s*null\|""")
      assertTrue(output, !seen(""".*\|\s*X5\|.*"""))
      assertTrue("the query stopped", SparkSession.active.streams.active.nonEmpty)
    } finally {
      // Stops every running query before join, which waits at most 60 seconds.
      SparkSession.active.streams.active.foreach(_.stop())
      program.join(60000)
      makesServer.close()
      modelsServer.close()
    }
  }
}
