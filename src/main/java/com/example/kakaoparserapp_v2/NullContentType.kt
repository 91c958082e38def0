package com.example.kakaoparserapp_v2
