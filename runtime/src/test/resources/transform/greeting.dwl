%dw 2.0
output application/java
---
"from resource: " ++ payload
