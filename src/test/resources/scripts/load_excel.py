# PyScriptLoadExcelToMySql test script: loads each action's sheet (first row = column names) into its MySQL
# table with the mariadb client, using the connection the step's JSON gives.
import argparse
import json
import subprocess

from openpyxl import load_workbook

p = argparse.ArgumentParser()
for a in ("--filename", "--uuid", "--path"):
	p.add_argument(a)
a = p.parse_args()


def literal(v):
	if v is None:
		return "NULL"
	if isinstance(v, (int, float)):
		return str(v)
	return "'" + str(v).replace("\\", "\\\\").replace("'", "''") + "'"


with open(a.path + a.filename) as f:
	job = json.load(f)
frm, to = job["connectionInfo"]["from"], job["connectionInfo"]["to"]
book = load_workbook(frm["sourceExcelFile"], read_only=True)
loaded = 0
sql = []
for action in job["actions"]:
	rows = list(book[action["from"]["sourceSheetName"]].iter_rows(values_only=True))
	cols = ",".join("`%s`" % c for c in rows[0])
	for r in rows[1:]:
		sql.append("INSERT INTO `%s` (%s) VALUES (%s);" % (action["to"]["table"], cols, ",".join(map(literal, r))))
		loaded += 1
subprocess.run(["mariadb", "-h", to["host"], "-P", str(to["port"]), "-u", to["user"], "-p" + to["password.xkcd"],
	to["database"]], input="\n".join(sql), text=True, check=True)
with open(a.path + a.uuid + "-output.txt", "w") as out:
	out.write("rowsLoaded|%d\n" % loaded)
with open(a.path + a.uuid + ".txt", "w") as status:
	status.write("0")
