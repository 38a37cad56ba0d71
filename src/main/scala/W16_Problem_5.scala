import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions.{col, expr, from_json}
import org.apache.spark.sql.streaming.Trigger
import org.apache.spark.sql.types.{StringType, StructField, StructType, TimestampType}

object W16_Problem_5 extends App {
  Logger.getLogger("org").setLevel(Level.ERROR)
  val spark = SparkSession.builder()
    .master("local[2]")
    .appName("BOTH_TABLE_ARE_STREAMING_LEFT_N_RIGHT_JOIN")
    .config("spark.streaming.stopGracefullyOnShutdown", "true") //here this config serves streamingcontext.stop(stopGracefully = true) function
    .config("spark.sql.shuffle.partitions", 3L)
    .getOrCreate()

  val allCarMakesSchema = StructType(List(
    StructField("make_id", StringType),
    StructField("make_display", StringType),
    StructField("make_is_common", StringType),
    StructField("make_country", StringType),
    StructField("make_dt", TimestampType)
  ))

  val allCarModelsSchema = StructType(List(
    StructField("model_name", StringType),
    StructField("model_make_id", StringType),
    StructField("make_dtt", TimestampType)
  ))

  val allCarMakesDF = spark.readStream
    .format("socket")
    .option("host", "localhost")
    .option("port", "7649")
    .load()

  val allCarModelsDF = spark.readStream
    .format("socket")
    .option("host", "localhost")
    .option("port", "43")
    .load()

  /**
   * Malformed lines yield a null struct, giving rows with all columns null.
   */
  val allCarMakesValueDF = allCarMakesDF.select(from_json(col("value"), allCarMakesSchema).alias("value"))
  /**
   * Example: a make at 10:00 can match models up to 10:15. Its null-padded row appears only after
   * the watermark passes 10:15, so once both streams have seen events at 10:45 or later.
   */
  val allCarMakesDFNew = allCarMakesValueDF
    .select("value.*")
    .withWatermark("make_dt","30 minute")

  val allCarModelsValueDF = allCarModelsDF.select(from_json(col("value"), allCarModelsSchema).alias("value"))
  val allCarModelsDFNew = allCarModelsValueDF
    .select("value.*")
    .withWatermark("make_dtt", "30 minute")

  /**root
   * |-- make_id: string (nullable = true)
   * |-- make_display: string (nullable = true)
   * |-- make_is_common: string (nullable = true)
   * |-- make_country: string (nullable = true)
   * |-- make_dt: timestamp (nullable = true)
   *
   * root
   * |-- model_name: string (nullable = true)
   * |-- model_make_id: string (nullable = true)
   * |-- make_dtt: timestamp (nullable = true)*/

    // A model matches a make with the same id arriving within 15 minutes after it
    val joinExpr = expr(
      "make_id == model_make_id AND make_dtt BETWEEN make_dt AND make_dt + interval 15 minute")

  /**
   * A stream-stream left outer join needs watermarks on both inputs plus the time bound in
   * joinExpr. Without them Spark cannot tell when a make will never match, so it rejects the
   * query.
   */
  val joinType = "leftOuter"
  val joinedDF = allCarMakesDFNew.join(allCarModelsDFNew, joinExpr, joinType)

  /**
   * Outer stream-stream joins only support append mode. The checkpoint fixes the state's partition
   * count at 3, so changing shuffle partitions later has no effect on this checkpoint.
   */
  val allCarQuery = joinedDF.writeStream
    .format("console")
    .outputMode("append")
    .option("checkpointLocation", "checkpoint-Location12")
    .trigger(Trigger.ProcessingTime("15 seconds"))
    .start()

  allCarQuery.awaitTermination()

}
