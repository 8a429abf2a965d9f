importScripts("/precache-manifest.0daf2ae8b7a3a3a4383bc3b102f17ef2.js");
