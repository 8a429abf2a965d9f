importScripts("/precache-manifest.df6de93a2a53cc9c3182b2567cc5f28c.js");
