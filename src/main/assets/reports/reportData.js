// The data that ExpenseReportActivity hands the report pages: "label=value" pairs joined by ";".
function parseData(data) {
	var pairs = [];
	var items = data.split(';');
	for (var i = 0; i < items.length; i++) {
		var at = items[i].lastIndexOf('=');
		if (at > 0) {
			pairs.push({ label: items[i].substring(0, at), value: parseFloat(items[i].substring(at + 1)) || 0 });
		}
	}
	return pairs;
}
