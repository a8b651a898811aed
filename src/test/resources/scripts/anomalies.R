# GAAnomalyDetectionStep test script: reads the daily values of notificationsCSVPath (date,value) and flags the
# last anomalyPeriodInDays days whose value lies more than 3 standard deviations from the mean of the days before.
a <- commandArgs(TRUE)
v <- function(k) sub(paste0("^", k, "="), "", a[startsWith(a, paste0(k, "="))])
d <- read.csv(v("notificationsCSVPath"))
n <- as.integer(v("anomalyPeriodInDays"))
base <- head(d[[2]], -n)
last <- tail(d, n)
odd <- last[abs(last[[2]] - mean(base)) > 3 * sd(base), ]
out <- file.path(v("semaphorepath"), paste0(v("semaphore"), "-output.txt"))
if (nrow(odd) == 0) {
	writeLines(paste0("subject|No anomalies found for ", v("clientName")), out)
} else {
	html <- file.path(dirname(v("notificationsCSVPath")), paste0(v("clientName"), "-anomalies.html"))
	writeLines(c("<table><tr><th>date</th><th>value</th></tr>",
		paste0("<tr><td>", odd[[1]], "</td><td>", odd[[2]], "</td></tr>"), "</table>"), html)
	writeLines(c(paste0("subject|", nrow(odd), " anomalies found for ", v("clientName")),
		paste0("message|", v("metrics"), " out of range on ", paste(odd[[1]], collapse = " ")),
		paste0("HtmlFiles|", html)), out)
}
writeLines("0", file.path(v("semaphorepath"), paste0(v("semaphore"), ".txt")))
