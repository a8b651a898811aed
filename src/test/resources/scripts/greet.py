# ScriptLaunchStep test script: greets its first argument and counts the others.
import sys

args = sys.argv[1:]
uuid = args[args.index("--uuid") + 1]
path = args[args.index("--path") + 1]
given = args[:args.index("--uuid")]
with open(path + uuid + "-output.txt", "w") as out:
	out.write("Text|hello " + given[0] + "\n")
	out.write("others|" + str(len(given) - 1) + "\n")
with open(path + uuid + ".txt", "w") as status:
	status.write("0")
