package tenx.nprep.core;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import tenx.common.channels.ChennelExecutor;
import tenx.common.job.IJob;
import tenx.common.json.JobJson;
import tenx.common.quartz.QuartzScheduler;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.channels.NChannelExecutor;
import tenx.nprep.core.queues.BasicQueue;

/**
 * The worker: a Quartz scheduler node on the shared job store. It schedules the channel executors
 * it is given and runs the jobs of the store as they fire (a queue through BasicQueue with a fresh
 * instance-id, a channel executor through NChannelExecutor), until it is stopped.
 */
public class NprepWorker {
	private static final Tracer _t = new Tracer(NprepMain.APP_NAME, "NprepWorker");

	public static void main(String[] args) throws Exception {
		start(args);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				_t.error("main", e);
			}
		}));
		Thread.currentThread().join();
	}

	/** Starts the scheduler node and schedules the channel executors of the given files. */
	public static void start(String[] channelExecutorFiles) throws Exception {
		List<JobJson> executors = new ArrayList<JobJson>();
		for (String file : channelExecutorFiles) {
			String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
			executors.add(ChennelExecutor.parseJson(json, NprepMain.APP_NAME));
		}
		QuartzScheduler.startNode(NprepWorker::makeJob);
		for (JobJson executor : executors) {
			QuartzScheduler.ScheduleJob(executor, new HashMap<String, String>());
		}
		_t.info("start", "Worker started with " + executors.size() + " channel executor(s)");
	}

	/** Stops the scheduler node, letting running jobs finish. */
	public static void stop() throws Exception {
		QuartzScheduler.stopNode();
	}

	/** The job of a fired JSON: a queue, with a fresh instance-id, or a channel executor. */
	static IJob makeJob(String json) throws Exception {
		ObjectNode root = (ObjectNode) new ObjectMapper().readTree(json);
		if ("queue".equals(root.path("type").asText())) {
			root.put("instance-id", UUID.randomUUID().toString());
			return new BasicQueue(root.toString(), NprepMain.APP_NAME);
		}
		return new NChannelExecutor(json, NprepMain.APP_NAME);
	}
}
