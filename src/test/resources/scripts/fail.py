# Reports failure: status 1 and a message on stderr.
import sys

args = sys.argv[1:]
uuid = args[args.index("--uuid") + 1]
path = args[args.index("--path") + 1]
sys.stderr.write("input " + args[0] + " has no rows\n")
with open(path + uuid + ".txt", "w") as status:
	status.write("1")
