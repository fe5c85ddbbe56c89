import com.cysania.visualization.logger.LogManager;
import com.cysania.visualization.logger.TraceLogManager;

/**
 * Short example of the library as a caller uses it. Run from the project root (see README),
 * so that loggerConfig.xml is found in target/classes and traceLoggerConfig.xml in the
 * working directory.
 */
public class LoggingExample {

	public static void main(String[] args) {
		// The second and third arguments become the client ID and environment name of each entry
		// written by this logger.
		LogManager logger = LogManager.getInstance("example.LoggingExample", "ExampleOrg", "QA");

		// The tokens are joined with '^' into one value, here report-42^admin.
		logger.logInfo("Report loaded", new String[] { "report-42", "admin" });
		logger.logWarning("Slow chart query", new String[] { "chart-7" },
				new Exception("query took too long", new IllegalStateException("index missing")));
		// Written on a background thread; the JVM waits for it before exiting.
		logger.logError("Chart could not be rendered");

		TraceLogManager.getInstance("example.LoggingExample").logTrace("Rendering finished");
	}
}
