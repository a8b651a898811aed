' Loads a CSV into a sheet of a workbook. Run by wscript; on Linux stubs/bin/wscript (the stand-in) does the load.
