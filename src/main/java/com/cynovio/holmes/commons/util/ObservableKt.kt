package com.cynovio.holmes.commons.util
