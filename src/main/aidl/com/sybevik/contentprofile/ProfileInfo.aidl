package com.sybevik.contentprofile;

parcelable ProfileInfo;
