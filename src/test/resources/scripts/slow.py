# Sleeps longer than its timeout and never writes a status.
import time

time.sleep(30)
