{
    "TSDD": "IP",
    "bb": "id"
}
