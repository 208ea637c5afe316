{"version": "1.0", "detail": "detail.html"}
