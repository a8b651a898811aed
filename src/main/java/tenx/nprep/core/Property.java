/*
 * Holds, as public static final String constants, the text of the keys under which the program's
 * settings are named, so callers refer to a setting through a constant instead of retyping its
 * key. Each key is dot-separated and starts with a prefix for its area: common. for shared hosts,
 * Quartz, MongoDB, Kafka topics, databases, mail and the Python script host; one prefix per Storm
 * topology; kafka.publisher. and kafka.subscriber.; ndrive.; and alerts. These are compile-time
 * constants, so Java copies their values into every class that uses them, and changing a key's
 * text takes effect there only after those classes are recompiled. The class holds no state and
 * cannot be instantiated because its only constructor is private.
 */
package tenx.nprep.core;

/**
 * Wrapper for property names.
 * 
 */
public class Property
{	
	// Common properties, i.e. used by queue and others
	public static final String COMMON_QUEUE_LOCAL_MODE="common.queue.localmode";
	/**
	 * ZooKeeper hosts, like Quartz hosts, Kafka brokers and Storm supervisors below, come as a
	 * count key paired with a list key; nothing here relates the two values, so each pair has to
	 * be kept consistent in the settings themselves.
	 */
	public static final String COMMON_ZK_HOSTS_COUNT="common.zk.hosts.count";
	public static final String COMMON_ZK_HOSTS="common.zk.hosts";
	public static final String COMMON_QUARTZ_HOSTS="common.quartz.hosts";
	/**
	 * In this pair the list key comes before the count key, the reverse of the ZooKeeper and Kafka
	 * pairs, but only the key text matters, not where it sits.
	 */
	public static final String COMMON_QUARTZ_HOSTS_COUNT="common.quartz.hosts.count";
	public static final String COMMON_KAFKA_BROKERS_COUNT="common.kafka.brokers.count";
	public static final String COMMON_KAFKA_BROKERS="common.kafka.brokers";
	/**
	 * The channel and script launcher host lists have no matching count key, unlike the paired
	 * lists around them.
	 */
	public static final String COMMON_CHANNEL_HOSTS="common.channel.hosts";
	public static final String COMMON_SCRIPTLAUNCHER_HOSTS="common.scriptlauncher.hosts";
	/**
	 * Nimbus takes a single key with no count, while supervisors below use the count-and-list
	 * pair.
	 */
	public static final String COMMON_STORM_NIMBUS="common.storm.nimbus";
	public static final String COMMON_STORM_SUPERVISOR_COUNT="common.storm.supervisor.count";
	public static final String COMMON_STORM_SUPERVISORS="common.storm.supervisors";
	/**
	 * From here to instanceId, the text after common.quartz. keeps the camel-case spelling of
	 * Quartz's own setting names, such as threadPool.threadCount and jobStore.isClustered, so
	 * these keys are mixed-case unlike the all-lower-case keys above.
	 */
	public static final String COMMON_QUARTZ_THREADPOOL_CLASS="common.quartz.threadPool.class";
	public static final String COMMON_QUARTZ_THREADPOOL_THREADCOUNT="common.quartz.threadPool.threadCount";
	public static final String COMMON_QUARTZ_DATASOURCE_URL="common.quartz.dataSource.url";
	public static final String COMMON_QUARTZ_DATASOURCE_DRIVER="common.quartz.dataSource.driver";
	public static final String COMMON_QUARTZ_DATASOURCE_USER="common.quartz.dataSource.user";
	/**
	 * This password key ends in plain .password; the MongoDB, breadcrumb, replay, mail and ack
	 * database password keys instead end in .password.xkcd.
	 */
	public static final String COMMON_QUARTZ_DATASOURCE_PASSWORD="common.quartz.dataSource.password";
	public static final String COMMON_QUARTZ_JOBSTORE_DATASOURCE="common.quartz.jobStore.dataSource";
	public static final String COMMON_QUARTZ_JOBSTORE_CLASS="common.quartz.jobStore.class";
	public static final String COMMON_QUARTZ_JOBSTORE_DRIVER_DELEGATE_CLASS="common.quartz.jobStore.driverDelegateClass";
	public static final String COMMON_QUARTZ_JOBSTORE_IS_CLUSTERED="common.quartz.jobStore.isClustered";
	public static final String COMMON_QUARTZ_JOBSTORE_CLUSTER_CHECKIN_INTERVAL="common.quartz.jobStore.clusterCheckinInterval";
	public static final String COMMON_QUARTZ_SCHEDULER_INSTANCENAME="common.quartz.scheduler.instanceName";
	public static final String COMMON_QUARTZ_SCHEDULER_INSTANCEID="common.quartz.scheduler.instanceId";
	
	// MongoDB properties. 
	public static final String COMMON_MONGODB_HOST="common.mongodb.host";
	public static final String COMMON_MONGODB_PORT="common.mongodb.port";
	public static final String COMMON_MONGODB_NAME="common.mongodb.name";
	public static final String COMMON_MONGODB_USERNAME="common.mongodb.username";
	/**
	 * The key text runs one segment past what the constant's name suggests, ending .password.xkcd;
	 * the constant's value, not its name, is the key a settings file has to contain.
	 */
	public static final String COMMON_MONGODB_PASSWORD="common.mongodb.password.xkcd";
	public static final String COMMON_MONGODB_AUTHENTICATION_DATABASE="common.mongodb.authenticationDatabase";
		
	// Kafka topic names for various spouts. 
	public static final String COMMON_TOPIC_FOR_SCHEDULING="common.topic.for.scheduling";
	/**
	 * The basic queue topic key ends in the single camel-case segment basicQueue, while the basic
	 * queue topology keys below spell it as two segments, basic.queue.
	 */
	public static final String COMMON_TOPIC_FOR_BASIC_QUEUE="common.topic.for.basicQueue";
	public static final String COMMON_TOPIC_FOR_LAUNCH="common.topic.for.launch";
	public static final String COMMON_TOPIC_FOR_TEST="common.topic.for.test";
	public static final String COMMON_TOPIC_FOR_WATCHING="common.topic.for.watching";
	
	// Kafka topic names for email alerts. 
	public static final String COMMON_TOPIC_FOR_ALERTS="common.topic.for.alerts";
	
	/**
	 * The Windows script job topic and its poll interval sit apart from the spout topics above;
	 * the interval's unit, milliseconds, is stated only in the key text.
	 */
	public static final String COMMON_TOPIC_FOR_WINDOWS_SCRIPTJOBS="common.topic.for.windows.scriptjobs";
	public static final String COMMON_POLL_TIME_MILLISECONDS_FOR_WINDOWS_SCRIPTJOBS_TOPIC="common.poll.time.milliseconds.for.windows.scriptjobs.topic";
	
	// Breadcrumb properties. 
	public static final String COMMON_BREADCRUMBDB_JDBC_URL="common.breadcrumbDb.jdbc.url";
	/**
	 * The constant's name has DB_USER, but its key is common.breadcrumbDb.user, without a separate
	 * db segment.
	 */
	public static final String COMMON_BREADCRUMBDB_DB_USER="common.breadcrumbDb.user";
	public static final String COMMON_BREADCRUMBDB_DB_PASSWORD="common.breadcrumbDb.password.xkcd";
	public static final String COMMON_BREADCRUMBDB_JDBC_DRIVER="common.breadcrumbDb.jdbc.driver";
	/**
	 * A flag key for the breadcrumb database group, separate from its connection keys, so those
	 * keys can stay set while this one holds the on or off value.
	 */
	public static final String COMMON_BREADCRUMBDB_ENABLED="common.breadcrumbDb.enabled";
	
	// Replay table properties. 
	public static final String COMMON_REPLAY_JDBC_URL="common.replay.jdbc.url";
	public static final String COMMON_REPLAY_JDBC_DRIVER="common.replay.jdbc.driver";
	/**
	 * As with the breadcrumb keys, the DB_ in the constant's name does not appear in the key,
	 * which is common.replay.user.
	 */
	public static final String COMMON_REPLAY_DB_USER="common.replay.user";
	public static final String COMMON_REPLAY_DB_PASSWORD="common.replay.password.xkcd";
	/**
	 * The throttle is the one replay key that is not about the connection; its unit, milliseconds,
	 * is stated only in the key text.
	 */
	public static final String COMMON_REPLAY_THROTTLE_MILLISECONDS="common.replay.throttleMilliseconds";
	
	// Mail property settings.
	public static final String COMMOM_UTILS_MAIL_FROM="common.utils.mail.from";
	/**
	 * These four constants begin COMMOM_ while their keys begin common.utils.mail., so code has to
	 * use the COMMOM_ spelling to reach them.
	 */
	public static final String COMMOM_UTILS_MAIL_PASSWORD="common.utils.mail.password.xkcd";
	public static final String COMMOM_UTILS_MAIL_HOST="common.utils.mail.host";
	public static final String COMMOM_UTILS_MAIL_PORT="common.utils.mail.port";

	
	// Storm topology configuration properties for the Schedule topology.
	public static final String SCHEDULING_TOPO_NAME="scheduling.topo.name";
	/**
	 * The scheduling, basic queue, launch, test and rules groups each use the same thirteen
	 * suffixes after their prefix, from name to debug and in the same order, so any new topology
	 * group can copy this list; only the rules group adds keys after debug.
	 */
	public static final String SCHEDULING_TOPO_ID="scheduling.topo.id";
	public static final String SCHEDULING_TOPO_ZKROOT="scheduling.topo.zkroot";
	public static final String SCHEDULING_TOPO_WORKERS_COUNT="scheduling.topo.workersCount";
	public static final String SCHEDULING_TOPO_ACKERS_COUNT="scheduling.topo.ackersCount";
	public static final String SCHEDULING_TOPO_MAX_SPOUT_PENDING="scheduling.topo.maxSpoutPending";
	public static final String SCHEDULING_TOPO_MAX_TASK_PARALLELISM="scheduling.topo.maxTaskParallelism";
	public static final String SCHEDULING_TOPO_TUPLE_TIMEOUT="scheduling.topo.tupleTimeout";
	/**
	 * Spout and bolt each get their own executor-count and task-count keys, giving four separate
	 * numbers per topology rather than one shared parallelism value.
	 */
	public static final String SCHEDULING_TOPO_SPOUT_EXECUTORCOUNT="scheduling.topo.spout.executorCount";
	public static final String SCHEDULING_TOPO_SPOUT_TASKCOUNT="scheduling.topo.spout.taskCount";
	public static final String SCHEDULING_TOPO_BOLT_EXECUTORCOUNT="scheduling.topo.bolt.executorCount";
	public static final String SCHEDULING_TOPO_BOLT_TASKCOUNT="scheduling.topo.bolt.taskCount";
	public static final String SCHEDULING_TOPO_DEBUG="scheduling.topo.debug";
	
	// Storm topology configuration properties for the BasicQueue topology.
	public static final String BASIC_QUEUE_TOPO_NAME="basic.queue.topo.name";
	/**
	 * This prefix is two segments, basic.queue, whereas scheduling, launch, test and rules use a
	 * single segment before .topo.
	 */
	public static final String BASIC_QUEUE_TOPO_ID="basic.queue.topo.id";
	public static final String BASIC_QUEUE_TOPO_ZKROOT="basic.queue.topo.zkroot";
	public static final String BASIC_QUEUE_TOPO_WORKERS_COUNT="basic.queue.topo.workersCount";
	public static final String BASIC_QUEUE_TOPO_ACKERS_COUNT="basic.queue.topo.ackersCount";
	public static final String BASIC_QUEUE_TOPO_MAX_SPOUT_PENDING="basic.queue.topo.maxSpoutPending";
	public static final String BASIC_QUEUE_TOPO_MAX_TASK_PARALLELISM="basic.queue.topo.maxTaskParallelism";
	public static final String BASIC_QUEUE_TOPO_TUPLE_TIMEOUT="basic.queue.topo.tupleTimeout";
	public static final String BASIC_QUEUE_TOPO_SPOUT_EXECUTORCOUNT="basic.queue.topo.spout.executorCount";
	public static final String BASIC_QUEUE_TOPO_SPOUT_TASKCOUNT="basic.queue.topo.spout.taskCount";
	public static final String BASIC_QUEUE_TOPO_BOLT_EXECUTORCOUNT="basic.queue.topo.bolt.executorCount";
	public static final String BASIC_QUEUE_TOPO_BOLT_TASKCOUNT="basic.queue.topo.bolt.taskCount";
	public static final String BASIC_QUEUE_TOPO_DEBUG="basic.queue.topo.debug";
	
	// Storm topo properties for the Launch topology.
	public static final String LAUNCH_TOPO_NAME="launch.topo.name";
	public static final String LAUNCH_TOPO_ID="launch.topo.id";
	public static final String LAUNCH_TOPO_ZKROOT="launch.topo.zkroot";
	public static final String LAUNCH_TOPO_WORKERS_COUNT="launch.topo.workersCount";
	public static final String LAUNCH_TOPO_ACKERS_COUNT="launch.topo.ackersCount";
	public static final String LAUNCH_TOPO_MAX_SPOUT_PENDING="launch.topo.maxSpoutPending";
	public static final String LAUNCH_TOPO_MAX_TASK_PARALLELISM="launch.topo.maxTaskParallelism";
	public static final String LAUNCH_TOPO_TUPLE_TIMEOUT="launch.topo.tupleTimeout";
	public static final String LAUNCH_TOPO_SPOUT_EXECUTORCOUNT="launch.topo.spout.executorCount";	
	public static final String LAUNCH_TOPO_SPOUT_TASKCOUNT="launch.topo.spout.taskCount";
	public static final String LAUNCH_TOPO_BOLT_EXECUTORCOUNT="launch.topo.bolt.executorCount";
	public static final String LAUNCH_TOPO_BOLT_TASKCOUNT="launch.topo.bolt.taskCount";
	public static final String LAUNCH_TOPO_DEBUG="launch.topo.debug";
	
	// Storm topo properties for the Test topology.
	public static final String TEST_TOPO_NAME="test.topo.name";
	public static final String TEST_TOPO_ID="test.topo.id";
	public static final String TEST_TOPO_ZKROOT="test.topo.zkroot";
	public static final String TEST_TOPO_WORKERS_COUNT="test.topo.workersCount";
	public static final String TEST_TOPO_ACKERS_COUNT="test.topo.ackersCount";
	public static final String TEST_TOPO_MAX_SPOUT_PENDING="test.topo.maxSpoutPending";
	public static final String TEST_TOPO_MAX_TASK_PARALLELISM="test.topo.maxTaskParallelism";
	public static final String TEST_TOPO_TUPLE_TIMEOUT="test.topo.tupleTimeout";
	public static final String TEST_TOPO_SPOUT_EXECUTORCOUNT="test.topo.spout.executorCount";
	public static final String TEST_TOPO_SPOUT_TASKCOUNT="test.topo.spout.taskCount";
	public static final String TEST_TOPO_BOLT_EXECUTORCOUNT="test.topo.bolt.executorCount";
	public static final String TEST_TOPO_BOLT_TASKCOUNT="test.topo.bolt.taskCount";
	public static final String TEST_TOPO_DEBUG="test.topo.debug";
	
	// Storm topo properties for the Rules topology.
	public static final String RULES_TOPO_NAME="rules.topo.name";
	public static final String RULES_TOPO_ID="rules.topo.id";
	public static final String RULES_TOPO_ZKROOT="rules.topo.zkroot";
	public static final String RULES_TOPO_WORKERS_COUNT="rules.topo.workersCount";
	public static final String RULES_TOPO_ACKERS_COUNT="rules.topo.ackersCount";
	public static final String RULES_TOPO_MAX_SPOUT_PENDING="rules.topo.maxSpoutPending";
	public static final String RULES_TOPO_MAX_TASK_PARALLELISM="rules.topo.maxTaskParallelism";
	public static final String RULES_TOPO_TUPLE_TIMEOUT="rules.topo.tupleTimeout";
	public static final String RULES_TOPO_SPOUT_EXECUTORCOUNT="rules.topo.spout.executorCount";
	public static final String RULES_TOPO_SPOUT_TASKCOUNT="rules.topo.spout.taskCount";
	public static final String RULES_TOPO_BOLT_EXECUTORCOUNT="rules.topo.bolt.executorCount";
	public static final String RULES_TOPO_BOLT_TASKCOUNT="rules.topo.bolt.taskCount";
	public static final String RULES_TOPO_DEBUG="rules.topo.debug";
	/**
	 * These five rules-only keys use camel-case last segments, such as kafkaTopic1Name and
	 * mySqlHost, unlike the lower-case topology suffixes above.
	 */
	public static final String RULES_TOPO_KAFKA_TOPIC1_NAME="rules.topo.kafkaTopic1Name";
	public static final String RULES_TOPO_KAFKA_TOPIC_LISTENER_NAME="rules.topo.kafkaTopicListenerName";
	public static final String RULES_TOPO_MYSQLHOST="rules.topo.mySqlHost";
	public static final String RULES_TOPO_MYSQLUSER="rules.topo.mySqlUser";
	/**
	 * The MySQL password key has no .xkcd segment, matching the Quartz data source password rather
	 * than the other database passwords.
	 */
	public static final String RULES_TOPO_MYSQLPASSWORD="rules.topo.mySqlPassword";
		
	// Kafka publisher props
	public static final String KAFKA_PUBLISHER_KEY_SERIALIZER="kafka.publisher.key.serializer";
	public static final String KAFKA_PUBLISHER_VALUE_SERIALIZER="kafka.publisher.value.serializer";
	public static final String KAFKA_PUBLISHER_AUTO_LEADER_REBALANCE_ENABLE="kafka.publisher.auto.leader.rebalance.enable";
	/**
	 * The retry count and the replay flag sit beside the serializer keys under kafka.publisher.,
	 * but they use camel case, noOfRetries and writeToReplayDB, instead of the dotted lower-case
	 * form.
	 */
	public static final String KAFKA_PUBLISHER_NO_OF_RETRIES="kafka.publisher.noOfRetries";
	public static final String KAFKA_PUBLISHER_ONFAIL_WRITE_TO_REPLAYDB="kafka.publisher.onfail.writeToReplayDB";
	
	// Kafka subscriber props
	public static final String KAFKA_SUBSCRIBER_KEY_DESERIALIZER="kafka.subscriber.key.deserializer";
	/**
	 * The subscriber group holds only the two deserializer keys, matching the publisher's key and
	 * value serializers one for one.
	 */
	public static final String KAFKA_SUBSCRIBER_VALUE_DESERIALIZER="kafka.subscriber.value.deserializer";
	
	// Other
	public static final String SCRIPT_HOST_PYTHON="common.script.host.python";
	
	// NDrive system properties
	public static final String NDRIVE_ROOT_PATH="ndrive.root.path";
	
	// Ack Processor props
	public static final String NDRIVE_ACKS_FOLDER_CRAWLER_THREADPOOL_SIZE="ndrive.acks.folder.crawler.threadpool.size";
	/**
	 * The ack processor has two separate pool sizes, one for crawling folders and one for
	 * processing files, each set through its own key.
	 */
	public static final String NDRIVE_ACKS_FILE_PROCESSING_THREADPOOL_SIZE="ndrive.acks.file.processing.threadpool.size";
	public static final String NDRIVE_ACKS_DATABASE_HOSTNAME="ndrive.acks.database.hostname";
	public static final String NDRIVE_ACKS_DATABASE_PORT="ndrive.acks.database.port";
	public static final String NDRIVE_ACKS_DATABASE_NAME="ndrive.acks.database.name";
	public static final String NDRIVE_ACKS_DATABASE_USERNAME="ndrive.acks.database.username";
	/**
	 * Like the MongoDB, breadcrumb, replay and mail password keys, this one ends .password.xkcd,
	 * which is the full text a settings file has to use.
	 */
	public static final String NDRIVE_ACKS_DATABASE_PASSWORD="ndrive.acks.database.password.xkcd";
	
	// NDrive service properties
	public static final String NDRIVE_SERVICE_CRAWLING_THREAD_POOL_SIZE="ndrive.service.crawling.thread.pool.size";
	public static final String NDRIVE_SERVICE_PROCESSING_THREAD_POOL_SIZE="ndrive.service.processing.thread.pool.size";
	/**
	 * This minimum iteration time is given in seconds, while the other time keys in this class are
	 * in milliseconds.
	 */
	public static final String NDRIVE_SERVICE_ITERATION_MIN_TIME_SECONDS="ndrive.service.iteration.min.time.seconds";
	
	// Alerts
	public static final String ALERTS_CLIENT_MAILING_LIST="alerts.client.mailing.list";
	public static final String ALERTS_DEV_MAILING_LIST="alerts.dev.mailing.list";
	/**
	 * Sending is switched by its own key, apart from the client and developer mailing-list keys,
	 * so the lists can stay set while this one holds the on or off value.
	 */
	public static final String ALERTS_SEND_EMAIL="alerts.send.email";
	
	// Not instantiable
	private Property () {};

}
