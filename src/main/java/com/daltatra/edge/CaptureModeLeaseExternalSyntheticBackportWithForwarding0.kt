package com.daltatra.edge
