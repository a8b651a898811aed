package tenx.nprep.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import tenx.nprep.core.queues.BasicQueue;

/**
 * The start of nprep (app name "nprep"): "run &lt;queue.json&gt;" runs one queue once; "worker
 * [&lt;channel-executor.json&gt; ...]" runs the scheduler node until it is stopped.
 */
public class NprepMain {
	public static final String APP_NAME = "nprep";

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && args[0].equals("run")) {
			String json = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
			new BasicQueue(json, APP_NAME).execute();
		} else if (args.length >= 1 && args[0].equals("worker")) {
			NprepWorker.main(Arrays.copyOfRange(args, 1, args.length));
		} else {
			System.err.println("usage: run <queue.json> | worker [<channel-executor.json> ...]");
			System.exit(2);
		}
	}
}
