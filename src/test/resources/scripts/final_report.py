# AuditFinalRerpotGenerationStep test script: one sheet per --<table> CSV in report_<auditId>.xlsx beside them.
import csv
import os
import sys

from openpyxl import Workbook

args = sys.argv[1:]
opts = dict(zip(args[0::2], args[1::2]))
uuid, path, audit = opts.pop("--uuid"), opts.pop("--path"), opts.pop("--auditId")
book = Workbook()
book.remove(book.active)
for flag, csv_file in opts.items():
	sheet = book.create_sheet(flag[2:])
	with open(csv_file, newline="") as f:
		for row in csv.reader(f):
			sheet.append(row)
report = os.path.join(os.path.dirname(csv_file), "report_" + audit + ".xlsx")
book.save(report)
with open(path + uuid + "-output.txt", "w") as out:
	out.write("ExcelFiles|" + report + "\n")
	out.write("auditId|" + audit + "\n")
with open(path + uuid + ".txt", "w") as status:
	status.write("0")
