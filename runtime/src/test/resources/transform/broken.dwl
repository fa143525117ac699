%dw 2.0
---
payload ++ ) oops
