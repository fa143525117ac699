[id: 7, customer: "Ada", lines: [[sku: "pen", qty: 2]]]
