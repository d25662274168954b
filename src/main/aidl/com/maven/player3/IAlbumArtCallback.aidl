package com.maven.player3;

interface IAlbumArtCallback {}
